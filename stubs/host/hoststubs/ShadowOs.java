// Host stand-in: Robolectric's android.system.Os leaves write, lseek and fsync as natives that do
// nothing, so this shadow (listed in robolectric.properties) does them with java.nio on the
// descriptor, as the device's libcore does.
package hoststubs;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

@Implements(Os.class)
public class ShadowOs {

    private static FileChannel channel(FileDescriptor fd) {
        // The stream only borrows the descriptor: it is never closed here.
        return new FileOutputStream(fd).getChannel();
    }

    private static ErrnoException errno(String call, IOException e) {
        String message = String.valueOf(e.getMessage());
        int errno = message.contains("No space") ? OsConstants.ENOSPC : OsConstants.EIO;
        ErrnoException result = new ErrnoException(call, errno);
        result.initCause(e);
        return result;
    }

    @Implementation
    protected static int write(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount) throws ErrnoException {
        try {
            return channel(fd).write(ByteBuffer.wrap(bytes, byteOffset, byteCount));
        } catch (IOException e) {
            throw errno("write", e);
        }
    }

    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
        try {
            FileChannel channel = channel(fd);
            long base = whence == OsConstants.SEEK_CUR ? channel.position() : whence == OsConstants.SEEK_END ? channel.size() : 0;
            channel.position(base + offset);
            return base + offset;
        } catch (IOException e) {
            throw errno("lseek", e);
        }
    }

    @Implementation
    protected static void fsync(FileDescriptor fd) throws ErrnoException {
        try {
            channel(fd).force(true);
        } catch (IOException e) {
            throw errno("fsync", e);
        }
    }
}
