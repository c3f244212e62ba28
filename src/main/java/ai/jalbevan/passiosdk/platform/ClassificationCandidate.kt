/*
 * Pairs one label's metadata with a confidence score for it.
 */
package ai.jalbevan.passiosdk.platform

import ai.jalbevan.passiosdk.platform.arch.LabelMetadata

data class ClassificationCandidate(val label: LabelMetadata, val confidence : Float)
