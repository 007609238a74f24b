/*
 * JSP tag that renders a module resource inline at the tag's place in the page. At the end tag it
 * resolves the url attribute to a module, copies the tag's properties into a wrapped request as
 * parameters, and dispatches through an HttpDispatch. That dispatch's response sends both its
 * writer and its output stream into the page's JspWriter. Because that response is an
 * HttpServletResponseWrapper, the HTTP feature includes the resource rather than forwarding. Byte
 * output is decoded with the response encoding, carrying split multi-byte sequences across writes.
 */
package com.renletro.framework.module.jtl;

import com.renletro.foundation.jtl.CommonTag;
import com.renletro.foundation.utils.RequestWrapper;
import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.dispatch.http.HttpDispatch;
import com.renletro.framework.module.runtime.Module;
import com.renletro.framework.module.runtime.ModuleManager;
import com.renletro.framework.module.runtime.ModuleURL;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * 资源转发标签
 */
public class ModuleResourceDispatchTag extends CommonTag {
    private String url;

    @Override
    public int doEndTag() throws JspException {
        // A missing or empty url, or one that is not a module URL, renders nothing and just ends
        // the tag.
        if(url == null || url.isEmpty()) {
            return super.doEndTag();
        }
        ModuleURL u = new ModuleURL(url);
        if(!u.isModuleUrl()) {
            return super.doEndTag();
        }
        try {
            Module m = ModuleManager.instance().getModule(u.getModulePath());
            RequestWrapper request = RequestWrapper.build((HttpServletRequest)
                    pageContext.getRequest(), true);
            FakeResponse response = new FakeResponse((HttpServletResponse)pageContext
                    .getResponse(), pageContext.getOut());
            HttpDispatch dispatch = new HttpDispatch(request, response);
            // Each key and value is cast to String, so a property of another type throws
            // ClassCastException.
            for (Map.Entry<Object, Object> e : this.properties.entrySet()) {
                request.setParameter((String) e.getKey(), (String) e.getValue());
            }
            m.dispatchResource(u, dispatch);
        } catch (ModuleException ex) {
            // Module errors are only printed and the page goes on rendering;
            // HttpDispatch.exceptionThrown is not called on this path.
            ex.printStackTrace();
        }
        return super.doEndTag();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Both the stream and the writer are created up front over the same page JspWriter, so
     * resource output from either lands in the page. Other calls such as status or headers pass
     * through to the real response.
     */
    class FakeResponse extends HttpServletResponseWrapper {
        ServletOutputStream os;
        PrintWriter writer;

        public FakeResponse(HttpServletResponse response, JspWriter writer) {
            super(response);
            this.os = new FakeOutputStream(writer);
            this.writer = new PrintWriter(writer);
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            return os;
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            return writer;
        }
    }

    class FakeOutputStream extends ServletOutputStream {
        private JspWriter writer;
        private CharsetDecoder decoder;
        /**
         * Trailing bytes of a character split across write calls, kept until the next write;
         * starts empty.
         */
        private byte[] pending = new byte[0];

        FakeOutputStream(JspWriter writer) {
            this.writer = writer;
        }

        public void write(int b) throws IOException {
            writer.write(b);
        }

        /**
         * Writes go straight into the JspWriter, so the stream always reports ready and ignores
         * write listeners.
         */
        public boolean isReady() {
            return true;
        }

        public void setWriteListener(javax.servlet.WriteListener l) {
        }

        public void print(String s) throws IOException {
            writer.print(s);
        }

        public void print(boolean b) throws IOException {
            writer.print(b);
        }

        public void print(char c) throws IOException {
            writer.print(c);
        }

        public void print(int i) throws IOException {
            writer.print(i);
        }

        public void print(long l) throws IOException {
            writer.print(l);
        }

        public void print(float f) throws IOException {
            writer.print(f);
        }

        public void print(double d) throws IOException {
            writer.print(d);
        }

        public void println() throws IOException {
            writer.println();
        }

        public void println(String s) throws IOException {
            writer.println(s);
        }

        public void println(boolean b) throws IOException {
            writer.println(b);
        }

        public void println(char c) throws IOException {
            writer.println(c);
        }

        public void println(int i) throws IOException {
            writer.println(i);
        }

        public void println(long l) throws IOException {
            writer.println(l);
        }

        public void println(float f) throws IOException {
            writer.println(f);
        }

        public void println(double d) throws IOException {
            writer.println(d);
        }

        private void decode(byte[] b, int off, int len) throws IOException {
            if (decoder == null) {
                // Created on the first byte write from the page response's encoding and reused
                // after that. Malformed or unmappable bytes become replacement characters instead
                // of exceptions.
                decoder = Charset.forName(pageContext.getResponse().getCharacterEncoding())
                        .newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                        .onUnmappableCharacter(CodingErrorAction.REPLACE);
            }
            // Leftover bytes are placed before the new ones. For example, UTF-8 "é" is C3 A9: if
            // one write ends with C3, that byte stays pending and the next write starting with A9
            // decodes both as "é".
            ByteBuffer in = ByteBuffer.allocate(pending.length + len);
            in.put(pending).put(b, off, len);
            in.flip();
            // Sized as remaining bytes times maxCharsPerByte plus one, so all decodable input
            // fits. For example, 10 bytes in UTF-8 (max 1.0 char per byte) give room for 11 chars.
            CharBuffer out = CharBuffer.allocate((int) (in.remaining() * decoder.maxCharsPerByte()) + 1);
            // With endOfInput false, an incomplete trailing sequence is left unread instead of
            // being replaced.
            decoder.decode(in, out, false);
            writer.write(out.array(), 0, out.position());
            // Whatever the decoder did not consume becomes the new pending bytes.
            pending = new byte[in.remaining()];
            in.get(pending);
        }

        public void write(byte[] b) throws IOException {
            // Decodes with the response encoding, keeping incomplete sequences for the next write.
            decode(b, 0, b.length);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            decode(b, off, len);
        }

        /**
         * Flushes the page writer only; bytes still held in pending are not written.
         */
        public void flush() throws IOException {
            writer.flush();
        }

        public void close() throws IOException {
            writer.close();
        }
    }
}
