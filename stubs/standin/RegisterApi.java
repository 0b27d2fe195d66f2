/* STAND-IN SERVER: endpoints of the stand-in for the app's backend used by the register screens. */
package standin;

class RegisterApi {

    static void register(StandInServer s) {
    }
}
