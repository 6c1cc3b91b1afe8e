/* Stand-in server: the notification requests (see StandInServer). */
package standin;

class NotificationRoutes {
    static void register(StandInServer s) {
    }
}
