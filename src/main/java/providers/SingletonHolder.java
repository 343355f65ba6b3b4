package providers;

abstract class SingletonHolder {

    /**
     * Created once when SingletonHolder is first initialized, then shared by every caller of
     * get().
     */
    private static final SimpleProvider INSTANCE = new SimpleProvider();

    static SimpleProvider get() {
        return INSTANCE;
    }
}
