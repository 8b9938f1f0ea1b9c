// Stand-in for the webMethods Integration Server's ContentType: the constraints of a string field.
package com.wm.lang.schema;

public interface ContentType
{
}
