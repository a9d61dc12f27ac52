package com.beltato.foods.Util;

// Classe sintética gerada pelo D8.
public final class DeviceInfoHeaders$$ExternalSyntheticApiModelOutline0
{
}
