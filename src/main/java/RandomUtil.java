import java.util.Random;

public final class RandomUtil {

    public static Random random = new Random();

    /**
     * A number from 0 to n-1.
     */
    public static final int nextInt(int n) {
        return Math.abs(random.nextInt()) % n;
    }

}
