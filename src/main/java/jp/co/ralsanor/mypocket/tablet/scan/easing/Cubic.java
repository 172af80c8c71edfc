/*
 * Cubic ease-out: with t = time/duration − 1, it returns end·(t³+1)+start, which equals start at
 * time 0.
 */
package jp.co.ralsanor.mypocket.tablet.scan.easing;

public class Cubic {
    public static float easeOut(float time,
            float start,
            float end,
            float duration) {
        return end * ((time = time / duration - 1) * time * time + 1) + start;
    }
}
