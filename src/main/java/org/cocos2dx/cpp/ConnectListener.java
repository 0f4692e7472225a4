/*
 * Callback for connect: onSuccess runs once the client is ready, and onError does nothing unless
 * overridden.
 */
package org.cocos2dx.cpp;

interface ConnectListener {
    void onSuccess();

    default void onError() {
    }
}
