/*
 * The one boolean says whether the finished action succeeded; nothing else is reported.
 */
package com.vellelia.truelifelogin.interfaces;

/**
 * Told when a session action (refresh on resume, revoke, refreshed sign-in) has finished.
 */
public interface ActionProcessListener {

    void onFinish(boolean isSuccess);
}
