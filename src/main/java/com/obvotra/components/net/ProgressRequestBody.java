package com.obvotra.components.net;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Okio;
import okio.Sink;

import java.io.IOException;

/**
 * Wrapper for {@code RequestBody} that intercepts writes to allow for progress monitoring.
 **/
public class ProgressRequestBody extends RequestBody {

    /**
     * The underlying delegate {@code RequestBody} whose writes we will intercept and report on.
     */
    protected RequestBody delegate;

    /**
     * This listener will be notified of the progress of the write.
     */
    protected ProgressListener listener;

    /**
     * The specific {@link ProgressSink} instance used to wrap the sink the delegate request body writes to.
     */
    protected ProgressSink progressSink;

    /**
     * Constructor for this wrapper ProgressRequestBody.
     *
     * @param body     the delegate request body whose writes to intercept
     * @param listener the listener to notify of progress
     */
    public ProgressRequestBody(final RequestBody body, final ProgressListener listener) {
        this.delegate = body;
        this.listener = listener;
    }

    /**
     * Returns the content type of the delegate request body.
     *
     * @return the content type of the delegate request body
     */
    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    /**
     * Returns the content length of the delegate request body, or 0 if it cannot be read.
     *
     * @return the content length of the delegate request body
     */
    @Override
    public long contentLength() {
        // Stays 0 when delegate.contentLength() throws, so the listener may then be given 0 as the total.
        long length = 0;
        try
        {
            length = delegate.contentLength();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return length;
    }

    /**
     * Writes the content of the delegate request body to the specified {@code sink}, notifying this
     * ProgressRequestBody's listener of progress along the way.
     *
     * @param sink the sink to write the content to
     * @throws IOException from the delegate request body
     */
    @Override
    public void writeTo(final okio.BufferedSink sink) throws IOException {
        // A new ProgressSink is made on every call, so the count starts at zero each time this
        // body is written.
        this.progressSink = new ProgressSink(sink);
        //wrap the original BufferedSink with our custom ProgressSink
        okio.BufferedSink bufferedSink = Okio.buffer(this.progressSink);
        delegate.writeTo(bufferedSink);
        // Flushed before returning so everything the delegate wrote passes through ProgressSink
        // and is reported.
        bufferedSink.flush();
    }

    /**
     * Listener for progress on writes through this ProgressRequestBody.
     *
     */
    public static interface ProgressListener {

        /**
         * Called when writes succeed.
         *
         * @param bytesWritten  total bytes written so far
         * @param contentLength total bytes that this ProgressRequestBody's delegate should write if successful
         */
        void onProgress(long bytesWritten, long contentLength);
    }

    /**
     * {@code Sink} implementation that wraps the sink given to this ProgressRequestBody with a progress-updating mechanism.
     */
    protected final class ProgressSink extends okio.ForwardingSink {

        /**
         * Cumulative total of bytes written through this {@code Sink}.
         */
        private long bytesWritten = 0;

        /**
         * Constructs this ProgressSink with a delegate {@code Sink} to wrap.
         *
         * @param delegate the delegate {@code Sink} that this {@code ProgressSink} wraps
         */
        public ProgressSink(final Sink delegate) {
            super(delegate);
        }

        /**
         * Written bytes are passed through to the delegate {@code Sink}, and the listener
         * is notified of the updated progress afterwards.
         *
         */
        @Override
        public void write(final okio.Buffer source, final long byteCount) throws IOException {
            super.write(source, byteCount);
            // Counted only after super.write returns, so bytes from a write that throws are never
            // reported.
            this.bytesWritten += byteCount;
            // The total is asked for again on every write, through contentLength(), rather than cached.
            listener.onProgress(this.bytesWritten, ProgressRequestBody.this.contentLength());
        }
    }

}
