/*
 * Interface only: each implementing screen decides what the action does.
 */
package app.feed.view;

/**
 * What a screen offers its host: the host's own action, and whether the host handles it.
 */
public interface HostCallbacks {
    void onHostAction();

    boolean isHostHandled();
}
