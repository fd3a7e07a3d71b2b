/**
 * Values that GameCanvas's rmsCheck fields are compared against: entries 14..17 answer rmsCheckA..D.
 */
public final class IntegrityGuard {
    static final int[] checksums = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14504, 57946, 21440, 54996};
}
