/*
 * Stand-in for the display's modem status lines, not a real device: loaded with LD_PRELOAD into
 * the service's JVM, it answers ioctl(fd, TIOCMGET, ...) where the real call fails with ENOTTY, as
 * it does on the pseudo-terminal that socat makes in place of the serial port. It answers DSR, CTS
 * and CD on, and DSR off while the file named by WP_DSR_OFF_FILE exists. Every other call, and
 * the bytes written to the port, go to the real system.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <stdarg.h>
#include <stdlib.h>
#include <sys/ioctl.h>
#include <unistd.h>

int ioctl(int fd, unsigned long request, ...)
{
	static int (*real_ioctl)(int, unsigned long, ...);
	va_list args;
	void *arg;
	int result;

	va_start(args, request);
	arg = va_arg(args, void *);
	va_end(args);

	if (!real_ioctl)
		real_ioctl = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
	result = real_ioctl(fd, request, arg);
	if (result == -1 && errno == ENOTTY && request == TIOCMGET && arg) {
		const char *off_file = getenv("WP_DSR_OFF_FILE");
		int lines = TIOCM_CTS | TIOCM_CAR;

		if (!off_file || access(off_file, F_OK) != 0)
			lines |= TIOCM_DSR;
		*(int *) arg = lines;
		return 0;
	}
	return result;
}
