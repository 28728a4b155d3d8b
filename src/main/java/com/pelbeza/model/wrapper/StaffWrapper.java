/*
 * Holder for staff and user lists; Lombok generates accessors for both package-private fields.
 */
package com.pelbeza.model.wrapper;

import com.pelbeza.model.dto.StaffDto;
import com.pelbeza.model.dto.UserDto;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class StaffWrapper {
    List<StaffDto> staff;
    List<UserDto> users;
}
