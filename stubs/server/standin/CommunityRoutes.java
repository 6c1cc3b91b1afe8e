/* Stand-in server: the community requests (see StandInServer). */
package standin;

class CommunityRoutes {
    static void register(StandInServer s) {
    }
}
