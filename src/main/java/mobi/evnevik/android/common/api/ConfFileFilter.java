package mobi.evnevik.android.common.api;

import java.io.File;
import java.io.FilenameFilter;

final class ConfFileFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String filename) {
        // Only mobi.evnevik.*.conf files pass, so global.conf and global.fconf are left out.
        return filename != null ? filename.startsWith("mobi.evnevik.") && filename.endsWith(".conf") : false;
    }


}
