/*
 * Fixed set of named failure cases covering key, license, model-file, network, SDK-version and
 * architecture problems.
 */
package app.config;

public enum LicensingError
{
    MIN_SDK_VERSION,
    KEY_NOT_VALID,
    MODELS_NOT_VALID,
    LICENSE_KEY_HAS_EXPIRED,
    LICENSE_DECODING_ERROR,
    MODELS_DOWNLOAD_FAILED,
    NO_INTERNET_CONNECTION,
    NO_MODELS_FILES_FOUND,
    NOT_LICENSED_FOR_THIS_PROJECT,
    INVALID_ARCHITECTURE
}
