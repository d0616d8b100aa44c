package imagepro.hdanimalcatalogpro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
