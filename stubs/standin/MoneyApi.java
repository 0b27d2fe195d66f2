/* STAND-IN SERVER: endpoints of the stand-in for the app's backend used by the money screens. */
package standin;

class MoneyApi {

    static void register(StandInServer s) {
    }
}
