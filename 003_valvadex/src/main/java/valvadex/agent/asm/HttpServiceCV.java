package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.proxy.HttpTraceFactory;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Makes a web transaction of service(ServletRequest, ServletResponse) and doFilter(ServletRequest,
 * ServletResponse, FilterChain). The raw request and response go to HttpTraceFactory, which wraps
 * them with the servlet module of the request's loader; the nested calls of one request (filter
 * chain, filters, servlet) find the request already traced and start nothing.
 */
class HttpServiceCV extends ClassVisitor implements Opcodes {
	private static final String FACTORY = HttpTraceFactory.class.getName().replace('.', '/');
	private static final String CONF_TRACE = ConfTrace.class.getName().replace('.', '/');
	private static final String SERVICE_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";
	private static final String FILTER_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";

	public HttpServiceCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		Logger.println("BCI", "http " + className);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Static methods are skipped because the hook reads this from slot 0 and the request and
		// response from slots 1 and 2.
		if (mv == null || (access & (ACC_ABSTRACT | ACC_STATIC | ACC_NATIVE)) != 0)
			return mv;
		// The descriptor must match exactly; overloads taking the HTTP sub interfaces pass
		// unchanged.
		if (("service".equals(name) && SERVICE_DESC.equals(desc)) || ("doFilter".equals(name) && FILTER_DESC.equals(desc)))
			return new HttpServiceMV(access, desc, mv);
		return mv;
	}

	/**
	 * At entry: ctx = start(request, response) when trace_javax_servlet_enabled; when reject(ctx)
	 * gives an Error, the method returns at once: reject has already written the configured
	 * answer and ended the transaction, and a thrown Error would make the container replace that
	 * answer with its error page. end(ctx, thrown) at every other exit.
	 */
	static class HttpServiceMV extends AroundMV {
		private int ctxIdx;

		HttpServiceMV(int access, String desc, MethodVisitor mv) {
			super(access, desc, mv);
		}

		protected void onEnter() {
			Label off = new Label();
			Label started = new Label();
			mv.visitFieldInsn(GETSTATIC, CONF_TRACE, "trace_javax_servlet_enabled", "Z");
			mv.visitJumpInsn(IFEQ, off);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitVarInsn(ALOAD, 2);
			mv.visitMethodInsn(INVOKESTATIC, FACTORY, "start", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
					false);
			mv.visitJumpInsn(GOTO, started);
			mv.visitLabel(off);
			// With tracing off, ctx is null, but the reject and end calls are still made with it.
			mv.visitInsn(ACONST_NULL);
			mv.visitLabel(started);
			// ctx is kept in a new local so the reject check and every exit can load it.
			ctxIdx = storeNewLocal("java/lang/Object");

			Label pass = new Label();
			mv.visitVarInsn(ALOAD, ctxIdx);
			mv.visitMethodInsn(INVOKESTATIC, FACTORY, "reject", "(Ljava/lang/Object;)Ljava/lang/Error;", false);
			mv.visitJumpInsn(IFNULL, pass);
			// This RETURN is emitted on mv directly, so no end call is added for this exit. A bare
			// RETURN is valid because both hooked descriptors return void.
			mv.visitInsn(RETURN);
			mv.visitLabel(pass);
		}

		protected void onReturn(int opcode) {
			mv.visitVarInsn(ALOAD, ctxIdx);
			mv.visitInsn(ACONST_NULL);
			end();
		}

		protected void onThrow() {
			// [thr] -> [thr, ctx, thr]: end receives ctx and thr, and the original is rethrown.
			mv.visitInsn(DUP);
			mv.visitVarInsn(ALOAD, ctxIdx);
			mv.visitInsn(SWAP);
			end();
		}

		private void end() {
			mv.visitMethodInsn(INVOKESTATIC, FACTORY, "end", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
		}
	}
}
