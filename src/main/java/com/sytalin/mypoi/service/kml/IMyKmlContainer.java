package com.sytalin.mypoi.service.kml;

import com.sytalin.mypoi.service.parsers.kml.MyKmlPlacemark;
import com.sytalin.mypoi.service.parsers.kml.data.MyKmlStyle;

import java.util.Set;

/**
 * Toto rozhraní definuje metody, které musí implementovat každá Kml třída.
 */
public interface IMyKmlContainer {

    /**
     * Vrátí množinu všech kml placemarků přiřazených v kml souboru do aktuální komponenty (Folderu).
     * @return Množina dat jednotlivých Placemarků (jednotlivých bodů)
     */
    Set<MyKmlPlacemark> getPlacemarks();

    /**
     * Vrátí seznam všech Folderů v souboru, vycházejících z této komponenty.
     * @return Komponenta kontejneru (obvykle kml folder)
     */
    Iterable<IMyKmlContainer> getContainers();

    /**
     * Vrátí styl z kml souboru, určený identifikátorem k danému placemarku.
     * @param styleString Id definující styl daného plecermarku (bodu).
     * @return Data o stylu definováném v kml sboru
     */
    MyKmlStyle getStyle(String styleString);
}
