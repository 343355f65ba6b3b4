package cz.dornetix.login;

/**
 * Nobody signed in, as at a first start: the login library keeps its session in a process-wide
 * singleton, which outlives a test's Application.
 */
public final class NoUser {

    private NoUser() {
    }

    public static void reset() {
        CNCLogin login = CNCLogin.getInstance();
        login.session = null;
        login.saveSession();
    }
}
