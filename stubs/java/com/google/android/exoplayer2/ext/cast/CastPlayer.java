// Stand-in for com.google.android.exoplayer2.ext.cast.CastPlayer (ExoPlayer's Cast extension,
// com.google.android.exoplayer:extension-cast, which Maven Central does not serve whole). The app
// only declares a field of this type and never builds one: no cast device session is offered.
package com.google.android.exoplayer2.ext.cast;

import com.google.android.gms.cast.framework.CastContext;

public final class CastPlayer {

    /**
     * The context is ignored, while the real CastPlayer follows the Cast session through the
     * context's session manager.
     */
    public CastPlayer(CastContext castContext) {
    }
}
