/*
 * Static native bindings for key generation and tunnel control; loading the class starts the Go
 * Seq runtime before any native method runs.
 */
package awg;

import go.Seq;

public abstract class Awg {
    private Awg() {} // uninstantiable
    
    static { Seq.touch(); _init(); }
    private static native void _init();
    
    /**
     * Empty; calling it only forces class loading and so runs the static initializer.
     */
    public static void touch() {}
    
    public static native String generatePrivateKey() throws Exception;
    
    public static native String publicKey(String privateKey) throws Exception;
    
    public static native void rebind(int tunFd) throws Exception;
    
    public static native void set(int tunFd, String config) throws Exception;
    
    public static native int socketV4(int tunFd);
    
    public static native int socketV6(int tunFd);
    
    public static native String status(int tunFd);
    
    public static native void turnOff(int wgHandle);
    
    public static native int turnOn(int tunFd, String config) throws Exception;
}
