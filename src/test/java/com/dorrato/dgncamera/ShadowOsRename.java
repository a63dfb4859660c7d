package com.dorrato.dgncamera;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBlockGuardOs;

/**
 * Host, not app code: the phone's rename(2) behind {@code android.system.Os.rename}, which
 * Robolectric leaves as a native call that neither moves the file nor fails. Os.rename goes
 * through Libcore.os, a BlockGuardOs: the shadow sits there and keeps Robolectric's own shadow of
 * it, so its ShadowOs stays too. Registered for every run in robolectric.properties.
 */
@Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
public class ShadowOsRename extends ShadowBlockGuardOs {
    /** Moves the file over the target in one step, as rename(2) does on one filesystem. */
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (NoSuchFileException e) {
            throw new ErrnoException("rename", OsConstants.ENOENT, e);
        } catch (AtomicMoveNotSupportedException e) {
            throw new ErrnoException("rename", OsConstants.EXDEV, e);
        } catch (IOException e) {
            throw new ErrnoException("rename", OsConstants.EIO, e);
        }
    }
}
