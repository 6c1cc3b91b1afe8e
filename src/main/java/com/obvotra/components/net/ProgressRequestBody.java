package com.obvotra.components.net;

import a.t;
import a.z;

import b.m;
import b.r;

import java.io.IOException;

/**
 * Wrapper for {@code RequestBody} that intercepts writes to allow for progress monitoring.
 **/
public class ProgressRequestBody extends z {

    /**
     * The underlying delegate {@code RequestBody} whose writes we will intercept and report on.
     */
    protected z delegate;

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
    public ProgressRequestBody(final z body, final ProgressListener listener) {
        this.delegate = body;
        this.listener = listener;
    }

    /**
     * Returns the content type of the delegate request body.
     *
     * @return the content type of the delegate request body
     */
    @Override
    public t a() {
        return delegate.a();
    }

    /**
     * Returns the content length of the delegate request body, or 0 if it cannot be read.
     *
     * @return the content length of the delegate request body
     */
    @Override
    public long b() {
        // Stays 0 when delegate.b() throws, so the listener may then be given 0 as the total.
        long length = 0;
        try
        {
            length = delegate.b();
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
    public void a(final b.d sink) throws IOException {
        // A new ProgressSink is made on every call, so the count starts at zero each time this
        // body is written.
        this.progressSink = new ProgressSink(sink);
        //wrap the original BufferedSink with our custom ProgressSink
        b.d bufferedSink = m.a(this.progressSink);
        delegate.a(bufferedSink);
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
    protected final class ProgressSink extends b.h {

        /**
         * Cumulative total of bytes written through this {@code Sink}.
         */
        private long bytesWritten = 0;

        /**
         * Constructs this ProgressSink with a delegate {@code Sink} to wrap.
         *
         * @param delegate the delegate {@code Sink} that this {@code ProgressSink} wraps
         */
        public ProgressSink(final r delegate) {
            super(delegate);
        }

        /**
         * Written bytes are passed through to the delegate {@code Sink}, and the listener
         * is notified of the updated progress afterwards.
         *
         */
        @Override
        public void a_(final b.c_2 source, final long byteCount) throws IOException {
            super.a_(source, byteCount);
            // Counted only after super.a_ returns, so bytes from a write that throws are never
            // reported.
            this.bytesWritten += byteCount;
            // The total is asked for again on every write, through b(), rather than cached.
            listener.onProgress(this.bytesWritten, ProgressRequestBody.this.b());
        }
    }

}
