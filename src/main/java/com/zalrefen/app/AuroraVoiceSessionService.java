package com.zalrefen.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

/**
 * Makes the sessions of AuroraVoiceInteractionService (R.xml.aurora_voice_interaction).
 */
public class AuroraVoiceSessionService extends VoiceInteractionSessionService {
    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        return new AuroraVoiceSession(this);
    }
}

/** A session shown by the system or the wake service: it opens the assistant. */
final class AuroraVoiceSession extends VoiceInteractionSession {
    AuroraVoiceSession(Context ctx) {
        super(ctx);
    }

    @Override
    public void onShow(Bundle args, int showFlags) {
        super.onShow(args, showFlags);
        getContext().startActivity(new Intent(getContext(), AssistantActivity.class)
            .setAction(MainActivity.ACTION_AURORA_ASSIST)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
