/* STAND-IN SERVER: registers the endpoints of the stand-in for the app's backend. */
package standin;

public class Api {

    static void registerAll(StandInServer server) {
    }
}
