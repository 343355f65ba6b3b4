/*
 * Reports whether AuthManager holds an issuer configuration after a load attempt.
 */
package cz.dornetix.login;

interface InitCallback {
    void onResult(boolean success);
}
