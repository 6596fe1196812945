package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceHttpc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * java.net.Socket, a boot class hooked when it is loaded or redefined: connect(SocketAddress, int)
 * becomes a socket step (startSocket at entry, endSocket on every exit), and the stream that
 * getInputStream() returns goes through getSocketInputStream. connect(SocketAddress) delegates to
 * the two-argument form, so each connect is seen once.
 */
public class SocketASM extends IASM implements Opcodes {
	private static final String SOCKET = "java/net/Socket";
	private static final String TRACE_HTTPC = TraceHttpc.class.getName().replace('.', '/');

	private HashSet<String> target = new HashSet<String>();

	public SocketASM() {
		target.add(SOCKET);
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_socket_enabled == false || target.contains(className) == false)
			return cv;
		Logger.println("BCI", "socket " + className);
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Only instance methods with code, since slot 0 must be the socket.
				if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_STATIC)) != 0)
					return mv;
				// Only the two-argument form. Hooking connect(SocketAddress) too would count each
				// connect twice.
				if ("connect".equals(name) && "(Ljava/net/SocketAddress;I)V".equals(desc))
					return new ConnectMV(access, desc, mv);
				if ("getInputStream".equals(name) && "()Ljava/io/InputStream;".equals(desc))
					return new InputStreamMV(mv);
				return mv;
			}
		};
	}

	/**
	 * stat = startSocket(this, addr, timeout) at entry; endSocket(stat, null) on return and
	 * endSocket(stat, thrown) when the connect fails.
	 */
	static class ConnectMV extends AroundMV {
		private int statIdx;

		ConnectMV(int access, String desc, MethodVisitor mv) {
			super(access, desc, mv);
		}

		protected void onEnter() {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, 1);
			// Slot 1 holds the address and slot 2 the int timeout, hence ILOAD.
			mv.visitVarInsn(ILOAD, 2);
			mv.visitMethodInsn(INVOKESTATIC, TRACE_HTTPC, "startSocket",
					"(Ljava/net/Socket;Ljava/net/SocketAddress;I)Ljava/lang/Object;", false);
			statIdx = storeNewLocal("java/lang/Object");
		}

		protected void onReturn(int opcode) {
			mv.visitVarInsn(ALOAD, statIdx);
			// [stat, null]: a completed connect has no error.
			mv.visitInsn(ACONST_NULL);
			endSocket();
		}

		protected void onThrow() {
			// [t] -> [t, stat, t]: endSocket takes the copy, and the failed connect's exception is
			// rethrown.
			mv.visitInsn(DUP);
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(SWAP);
			endSocket();
		}

		private void endSocket() {
			mv.visitMethodInsn(INVOKESTATIC, TRACE_HTTPC, "endSocket", "(Ljava/lang/Object;Ljava/lang/Throwable;)V",
					false);
		}
	}

	/**
	 * Before ARETURN: [in] -> getSocketInputStream(in, this).
	 */
	static class InputStreamMV extends MethodVisitor {
		InputStreamMV(MethodVisitor mv) {
			super(API, mv);
		}

		@Override
		public void visitInsn(int opcode) {
			// [in] -> [in, this] -> the stream getSocketInputStream returns. Every ARETURN is
			// wrapped, so each return path hands back that stream.
			if (opcode == ARETURN) {
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKESTATIC, TRACE_HTTPC, "getSocketInputStream",
						"(Ljava/io/InputStream;Ljava/net/Socket;)Ljava/io/InputStream;", false);
			}
			super.visitInsn(opcode);
		}
	}
}
