/*
 * Declares an HttpConnection subtype that adds no methods of its own.
 */
package gr.pririria.comm.bt;

import javax.microedition.io.HttpConnection;

public interface BtHttpConnection extends HttpConnection {

}
