// Stand-in for android-gif-drawable's AnimationListener (its decoder is a native library that
// cannot load on the JVM).
package pl.droidsonroids.gif;

public interface AnimationListener {
    void onAnimationCompleted(int loopNumber);
}
