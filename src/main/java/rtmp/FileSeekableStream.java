package rtmp;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A seekable stream over a file; available() is the number of bytes from the position to the end.
 */
public final class FileSeekableStream extends SeekableInputStream {

    private final RandomAccessFile file;

    public FileSeekableStream(String path) throws IOException {
        // The file is opened read-only, and close() releases it.
        this.file = new RandomAccessFile(path, "r");
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        // The remaining count is a long and is passed to the parent's available(long).
        return available(file.length() - file.getFilePointer());
    }

    @Override
    public long getLength() throws IOException {
        return file.length();
    }

    @Override
    public long getPosition() throws IOException {
        return file.getFilePointer();
    }

    @Override
    public void seek(long pos) throws IOException {
        // The current length is passed so that checkSeekPosition can test the position before the
        // pointer moves.
        checkSeekPosition(pos, file.length());
        file.seek(pos);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
