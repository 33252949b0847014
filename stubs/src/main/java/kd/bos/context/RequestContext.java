// Stand-in of the host platform's kd.bos.context class: RequestContext.
package kd.bos.context;

/** The context of a request a task runs in. The project only passes it along. */
public class RequestContext {
}
