package mobi.evnevik.android.starcompass;

public final class R {}
