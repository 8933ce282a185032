package dranovel.jobserver.util;

import java.io.Serializable;

import org.nortera.bundle.workflow.FileUploadWrapper;

/**
 * An uploaded file (name and bytes) handed to a job run, for example from the run-job screen or a
 * trigger call. It travels over RMI and with the run state, so it is Serializable.
 */
public class FileBufferWrapper implements FileUploadWrapper, Serializable
{
    private static final long serialVersionUID = 1L;

    private String _stFileName = null;
    private byte[] _aBuffer = null;

    public FileBufferWrapper()
    {
    }

    public String getFileName()
    {
        return _stFileName;
    }

    public void setFileName(String fileName)
    {
        _stFileName = fileName;
    }

    public byte[] getBuffer()
    {
        return _aBuffer;
    }

    public void setBuffer(byte[] buffer)
    {
        _aBuffer = buffer;
    }
}
