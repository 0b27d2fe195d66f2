/* STAND-IN SERVER: endpoints of the stand-in for the app's backend used by the records screens. */
package standin;

class RecordsApi {

    static void register(StandInServer s) {
    }
}
