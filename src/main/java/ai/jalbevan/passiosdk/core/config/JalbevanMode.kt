package ai.jalbevan.passiosdk.core.config

/**
 * NOT_READY is the mode every new JalbevanStatus starts in; only createFailed sets
 * FAILED_TO_CONFIGURE here.
 */
enum class JalbevanMode{
    NOT_READY,
    FAILED_TO_CONFIGURE,
    IS_BEING_CONFIGURED,
    IS_DOWNLOADING_MODELS,
    IS_READY_FOR_DETECTION;
}
