/*
 * A lazily created, process-wide list of visited URLs. Main and PlusWebChromeClient both append to
 * its end and pop from it as a back stack.
 */
package solsalor.aloraplus;

import java.util.LinkedList;

public class NavigationStackHistory {

    private static NavigationStackHistory _instance;
    private static LinkedList<String> navigationHistory;

    public static synchronized NavigationStackHistory getInstance() {

        if (_instance == null) {
            _instance = new NavigationStackHistory();
            navigationHistory = new LinkedList<>();
        }

        return _instance;
    }

    public LinkedList<String> getNavigationStack() {
        return navigationHistory;
    }
}
