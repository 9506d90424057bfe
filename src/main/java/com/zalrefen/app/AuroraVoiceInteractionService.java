package com.zalrefen.app;

import android.service.voice.VoiceInteractionService;

/**
 * Aurora as the phone's assistant (the assistant role). While the system has it ready, the wake
 * service shows its session, which opens the assistant (AuroraVoiceSessionService).
 */
public class AuroraVoiceInteractionService extends VoiceInteractionService {
    static volatile AuroraVoiceInteractionService instance;

    @Override
    public void onReady() {
        super.onReady();
        instance = this;
    }

    @Override
    public void onShutdown() {
        // Clears the field only if it still points at this service.
        if (instance == this) instance = null;
        super.onShutdown();
    }
}
