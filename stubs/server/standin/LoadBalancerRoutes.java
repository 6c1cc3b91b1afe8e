/* Stand-in server: the load balancer, which answers this server's own base URL for every server type. */
package standin;

class LoadBalancerRoutes {
    static void register(StandInServer s) {
        s.route("/main/get_", ex -> ex.json("{\"data\":[{\"url\":\"" + s.baseUrl() + "\"}]}"));
    }
}
