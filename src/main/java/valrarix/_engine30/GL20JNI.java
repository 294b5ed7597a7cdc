package valrarix._engine30;

/**
 * The GlApi GLStateManager picks below API 9. It needs no native code of its own: it makes the same
 * GLES20 calls as GL20Impl.
 */
public class GL20JNI extends GL20Impl {
}
