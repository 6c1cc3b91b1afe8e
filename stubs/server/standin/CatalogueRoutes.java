/* Stand-in server: the catalogue requests (see StandInServer). */
package standin;

class CatalogueRoutes {
    static void register(StandInServer s) {
    }
}
