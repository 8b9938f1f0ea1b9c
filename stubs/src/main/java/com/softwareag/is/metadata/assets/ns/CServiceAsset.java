// Stand-in for the webMethods Integration Server's CServiceAsset (C services); the stand-in has none.
package com.softwareag.is.metadata.assets.ns;

public class CServiceAsset
{
}
