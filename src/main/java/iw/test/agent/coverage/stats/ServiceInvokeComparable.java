package iw.test.agent.coverage.stats;

import com.wm.lang.ns.NSService;

/**
 * Implements {@link Comparable} to match an {@link Instruction} against a referenced service and its referencing
 * instruction.
 * 
 */
final class ServiceInvokeComparable implements Comparable
{
		// these fields are populated by the class constructor
		// -----------------------------------------------------------------------------------------------------
		private NSService service;
		private Instruction spec;
		// -----------------------------------------------------------------------------------------------------

		/**
		 * Constructs a new object containing references to the given service and instruct.
		 * @param source Host object (unused).
		 * @param service Referenced service.
		 * @param spec Referencing instruction object.
		 */
		ServiceInvokeComparable(FlowCoverageListener source, NSService service, Instruction spec)
		{
			this.service = service;
			this.spec = spec;
		}

		/**
		 * Compares the given {@link Instruction} with this instance. Returns 0 only for an <code>INVOKE</code> or
		 * <code>MAPINVOKE</code> instruction whose namespace name is this service and whose
		 * {@link Instruction#serviceName} equals the namespace name of the referencing instruction; otherwise 1.
		 */
		public final int compareTo(Object obj)
		{
			// The cast runs before the null check: a null argument gives 1, while an object that
			// is not an Instruction throws ClassCastException.
			Instruction spec = (Instruction)obj;

			if (spec == null)
			{
				return 1;
			}

			if (!"MAPINVOKE".equals(spec.flowType) && !"INVOKE".equals(spec.flowType))
			{
				return 1;
			}

			// The candidate must name this service, and its serviceName (checked below) must be
			// the referencing instruction's namespace name.
			if (spec.nsName == null || spec.nsName.equals("") || !spec.nsName.equals(this.service.getNSName().getFullName()))
			{
				return 1;
			}

			if (spec.serviceName == null || spec.serviceName.equals(""))
			{
				return 1;
			}

			if (!spec.serviceName.equals(this.spec.nsName)) return 1;

			// Never returns a negative value, so this only signals match or no match and defines
			// no ordering.
			return 0;
		}
	}
