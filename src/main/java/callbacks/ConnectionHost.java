package callbacks;

/**
 * The platform that owns the persistent connection an AppBackgroundListener interrupts and resumes.
 */
public interface ConnectionHost {
}
