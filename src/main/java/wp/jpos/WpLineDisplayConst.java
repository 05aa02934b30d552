/*
 * Declares the package constant DISP_DI_OUTPUT with value 100.
 */
package wp.jpos;

public interface WpLineDisplayConst {
    
    public static final int DISP_DI_OUTPUT = 100; 
}
