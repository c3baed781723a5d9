/*
 * Connects one member row's moderation click to MainActivity. The constructor captures the
 * activity and five strings, and each click passes them back unchanged to onModerateClick, with
 * the clicked view added last.
 */
package app.daltenor.messenger;

import android.view.View;

/**
 * Click listener that fixes the activity and five strings when built. On click it passes the
 * strings in the same order, plus the clicked view, to the activity's members handler.
 */
public final class ModerateClickListener implements View.OnClickListener {
    /**
     * All six fields are final and set once, so every click on one listener reports the same
     * server and member.
     */
    private final MainActivity activity;
    private final String serverId;
    private final String serverName;
    private final String role;
    private final String peerKey;
    private final String peerName;

    public ModerateClickListener(MainActivity activity, String serverId, String serverName, String role, String peerKey, String peerName) {
        this.activity = activity;
        this.serverId = serverId;
        this.serverName = serverName;
        this.role = role;
        this.peerKey = peerKey;
        this.peerName = peerName;
    }

    @Override public void onClick(View view) {
        activity.onModerateClick(serverId, serverName, role, peerKey, peerName, view);
    }
}
