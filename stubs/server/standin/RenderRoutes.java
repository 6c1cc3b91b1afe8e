/* Stand-in server: the render requests (see StandInServer). */
package standin;

class RenderRoutes {
    static void register(StandInServer s) {
    }
}
