/*
 * Serializable pair of an inmate and its check-in details, with Lombok getters, setters and a
 * no-argument constructor beside the two-argument one.
 */
package com.pelbeza.model.wrapper;

import com.pelbeza.model.dto.CheckInDetailsDto;
import com.pelbeza.model.dto.InmateDto;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@NoArgsConstructor
public class CheckInDetailsWrapper implements Serializable {
    private InmateDto inmate;
    private CheckInDetailsDto checkInDetails;

    /**
     * Stores both references as given, with no null check on either.
     */
    public CheckInDetailsWrapper(InmateDto inmateDto, CheckInDetailsDto checkInDetailsDto) {
        this.inmate = inmateDto;
        this.checkInDetails = checkInDetailsDto;
    }
}
