/*
 * Holds the static test switch; when it is 1, ChatviewActivity uses its test request URLs.
 */
package velrelin.ru.mydating_c53;

public class GlobalVars {
    public static int test = 0;
}
