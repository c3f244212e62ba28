package ai.jalbevan.passiosdk.platform
