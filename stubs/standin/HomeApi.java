/* STAND-IN SERVER: endpoints of the stand-in for the app's backend used by the home screens. */
package standin;

class HomeApi {

    static void register(StandInServer s) {
    }
}
