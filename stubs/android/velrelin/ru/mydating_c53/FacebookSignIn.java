package velrelin.ru.mydating_c53;

import android.app.Activity;

/**
 * Stand-in for the Facebook sign-in service (an outside sign-in service that can't be had here).
 * It answers "cancelled" unless a test's own call has set an account with setAccount.
 */
public class FacebookSignIn {

    public interface Callback {
        void onSuccess(FacebookSignIn account);

        void onCancel();
    }

    private static FacebookSignIn account;

    final String accessToken, userId, name, email, birthday;
    final int sexId;

    /** birthday is MM/DD/YYYY, sexId 1 (man) or 2 (woman). */
    public FacebookSignIn(String accessToken, String userId, String name, String email, String birthday, int sexId) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.birthday = birthday;
        this.sexId = sexId;
    }

    public static void setAccount(FacebookSignIn signedIn) {
        account = signedIn;
    }

    public static void logIn(Activity activity, Callback callback) {
        if (account == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(account);
        }
    }
}
