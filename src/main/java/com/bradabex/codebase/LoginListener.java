/*
 * Callbacks LoginView raises for login success, failure and account creation.
 */
package com.bradabex.codebase;

public interface LoginListener {
    void onSuccess();
    void onError();
    void createAccount();
}
