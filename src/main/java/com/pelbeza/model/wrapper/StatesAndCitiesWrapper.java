/*
 * Pair of state-name and city-name lists with Lombok accessors and both empty and full
 * constructors.
 */
package com.pelbeza.model.wrapper;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
@NoArgsConstructor
public class StatesAndCitiesWrapper {
    private List<String> states;
    private List<String> cities;

    /**
     * Keeps the caller's list references directly, without copying.
     */
    public StatesAndCitiesWrapper(List<String> states, List<String> cities) {
        this.states = states;
        this.cities = cities;
    }
}
