// Stand-in for the team repository server's image check (the server cannot be had here).
package com.ibm.team.repository.service.internal.util;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageHelper {

    /** True when the file is an image javax.imageio can read. */
    public static boolean validate(File file) throws IOException {
        return ImageIO.read(file) != null;
    }
}
