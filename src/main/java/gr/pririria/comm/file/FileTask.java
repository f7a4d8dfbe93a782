/*
 * Combines Runnable with o, so one task object serves both roles.
 */
package gr.pririria.comm.file;

import gr.fire.core.o;

public interface FileTask extends Runnable, o {
      
}
