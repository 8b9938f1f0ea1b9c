// Stand-in for the webMethods Integration Server's MapIf (a conditional map node). The stand-in
// builds none: a copy's condition lives on FlowMapCopy. The class exists for the type checks.
package com.wm.lang.flow;

import com.wm.data.IData;

public abstract class MapIf extends FlowElement
{
	MapIf(FlowElement parent, IData def)
	{
		super(parent, def);
	}
}
