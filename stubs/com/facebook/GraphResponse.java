// Stand-in for the Facebook SDK (not the real one): the response handed along with a Graph
// API answer; the SDK reads nothing from it.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
