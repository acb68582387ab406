// Stand-in for the gomobile runtime class that the AmneziaWG engine's Java binding calls before its
// native methods. The real one loads the engine's native library; here the engine is the stand-in
// described in README.md, so there is nothing to load.
package go;

public abstract class Seq {
    private Seq() {}

    public static void touch() {}
}
