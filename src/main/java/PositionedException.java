public final class PositionedException extends Exception {

	public Throwable cause;

	public PositionedException(String msg, PositionReader in, Throwable cause) {
		super((msg == null ? "" : (new StringBuffer())
				.append(msg).append(" ").toString())
				+ (in == null ? "" : (new StringBuffer())
						.append("(position:").append(in.getPositionDescription())
						.append(") ").toString())
				+ (cause == null ? "" : (new StringBuffer())
						.append("caused by: ").append(cause)
						.toString()));
		this.cause = cause;
	}

	public final void printStackTrace() {
		if (cause == null)
			super.printStackTrace();
		else
			synchronized (System.err) {
				System.err
						.println((new StringBuffer())
								.append(super.getMessage())
								.append("; nested exception is:").toString());
				cause.printStackTrace();
			}
	}
}
